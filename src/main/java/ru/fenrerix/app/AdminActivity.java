/*
 * Shows a web admin panel in a WebView, under close and reload buttons and a status line. On
 * create it wipes cookies, web storage and cache. A single background thread then trades the
 * stored token, through BackendClient, for a session cookie. The UI thread sets that cookie on the
 * panel origin and loads the panel only if the store succeeds. Only URLs accepted by trusted load
 * inside the view; main-frame https, tel and mailto links open in other apps. File pickers go
 * through request code 12, and onDestroy clears cookies and storage again.
 */
package ru.fenrerix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdminActivity extends Activity {
  /**
   * Static so the data directory suffix is set once per process, before the first WebView; setting
   * it after a WebView exists throws.
   */
  private static boolean initialized;
  private final ExecutorService worker=Executors.newSingleThreadExecutor();
  private TextView status;
  private WebView web;
  private ValueCallback<Uri[]> fileResult;
  private String token;

  public void onCreate(Bundle state){
    super.onCreate(state);
    if(!initialized&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
      WebView.setDataDirectorySuffix("fenrerix_panels");
    initialized=true;
    LinearLayout root=new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFitsSystemWindows(true);
    root.setBackgroundColor(0xFFFFFAF1);
    setContentView(root);
    LinearLayout bar=new LinearLayout(this);
    Button close=new Button(this);
    close.setText("← В приложение");
    close.setOnClickListener(view->finish());
    bar.addView(close);
    Button reload=new Button(this);
    reload.setText("Обновить");
    reload.setOnClickListener(view->{if(web!=null)web.reload();});
    bar.addView(reload);
    root.addView(bar);
    status=new TextView(this);
    status.setText("Проверяю доступ…");
    root.addView(status);
    web=new WebView(this);
    // Width -1 fills the row; height 0 with weight 1 gives the WebView all the space left below
    // the bar and status.
    root.addView(web,new LinearLayout.LayoutParams(-1,0,1));
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    CookieManager cookies=CookieManager.getInstance();
    cookies.setAcceptThirdPartyCookies(web,false);
    web.setWebChromeClient(new WebChromeClient(){
      public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){
        // Any earlier picker request is answered with no files before the new one replaces it.
        if(fileResult!=null) fileResult.onReceiveValue(null);
        fileResult=callback;
        try {
          startActivityForResult(params.createIntent(),12);
        } catch(Exception ignored){
          // If no app can take the picker intent, the page gets no files at once; returning true
          // still marks the chooser as handled.
          fileResult.onReceiveValue(null);
          fileResult=null;
        }
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient(){
      public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
        Uri url=request.getUrl();
        // False lets the WebView load the page itself.
        if(trusted(url))
          return false;
        if(request.isForMainFrame()&&Arrays.asList("https","tel","mailto").contains(url.getScheme())){
          try{startActivity(new Intent(Intent.ACTION_VIEW,url));}catch(Exception ignored){}
        }
        // Everything else is blocked in the view, including subframe loads and other schemes.
        return true;
      }
      // A main-frame error is kept on screen when its page finishes; the next load clears it.
      boolean failed;
      public void onPageFinished(WebView view,String url){if(!failed)status.setText(""); failed=false;}
      public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){
        if(request.isForMainFrame()){status.setText("Не удалось загрузить панель. Нажмите «Обновить»."); failed=true;}
      }
    });
    SessionVault sessionVault=new SessionVault(this);
    // Read on the UI thread and may be null; the worker turns null into the sign-in message.
    token=sessionVault.read();
    String panelPath="/admin";
    // The rest runs in the removal callback, so the new session cookie is set only after the old
    // cookies are gone and can't be wiped by this call.
    cookies.removeAllCookies(ignored->{
      if(isFinishing()||isDestroyed())return;
      WebStorage.getInstance().deleteAllData();
      web.clearCache(true);
      worker.execute(()->{
      try{
        if(token==null)throw new IllegalStateException("Войдите в аккаунт.");
        BackendClient backend=new BackendClient(sessionVault);
        String cookie=backend.withSession(token,backend::adminWebSession);
        runOnUiThread(()->{
          if(isFinishing()||isDestroyed())return;
          // If the stored token changed while the request ran, the activity closes instead of
          // opening a stale session.
          if(!token.equals(new SessionVault(this).read())){finish();return;}
          cookies.setCookie("https://fenrerix.ru",cookie,stored->{
            if(isFinishing()||isDestroyed())return;
            if(stored)web.loadUrl("https://fenrerix.ru"+panelPath);
            else status.setText("Не удалось открыть защищённую сессию.");
          });
        });
      }catch(Exception problem){
        // Any failure in the worker shows its message unless the activity is finishing.
        runOnUiThread(()->{if(!isFinishing())status.setText(problem.getMessage());});
      }
      });
    });
  }

  /**
   * Needs https, this exact host (subdomains fail), the default port or 443, and no user info;
   * port 8443 or http is rejected.
   */
  static boolean trusted(Uri url){
    return "https".equals(url.getScheme())&&"fenrerix.ru".equals(url.getHost())&&
      (url.getPort()==-1||url.getPort()==443)&&url.getUserInfo()==null;
  }
  protected void onActivityResult(int code,int result,Intent data){
    super.onActivityResult(code,result,data);
    // Results for other request codes, or with no pending picker, are ignored.
    if(code!=12||fileResult==null)return;
    // parseResult gives null for a cancelled pick.
    fileResult.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));
    fileResult=null;
  }
  protected void onDestroy(){
    // Interrupts pending backend work; the UI callbacks also check isFinishing and isDestroyed.
    worker.shutdownNow();
    if(fileResult!=null){fileResult.onReceiveValue(null);fileResult=null;}
    if(web!=null){web.stopLoading();web.loadUrl("about:blank");web.clearHistory();web.destroy();}
    CookieManager.getInstance().removeAllCookies(null);
    WebStorage.getInstance().deleteAllData();
    super.onDestroy();
  }
}
