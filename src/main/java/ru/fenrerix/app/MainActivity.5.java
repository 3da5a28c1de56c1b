package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FOREST = Color.rgb(28,61,48), INK = Color.rgb(34,45,39), MUTED = Color.rgb(103,113,106);
    private JSONObject animal;
    private BackendClient backend;
    private LinearLayout content;
    private JSONArray donors;
    private boolean showingDonors;
    private JSONObject profile = new JSONObject();
    private long animalId = -1L;
    private final DonorFilter donorFilter = new DonorFilter();
    /**
     * The id is captured when the dialog opens so a late reply can be checked against the animal
     * on screen. The reply updates the cached card and refreshes only if the user has not switched
     * animals meanwhile.
     */
    private void showDonorSettings(){long id=animalId; LinearLayout form=column(); form.setPadding(dp(20),dp(10),dp(20),dp(10));
    CheckBox enabled=new CheckBox(this); enabled.setText("Использовать как донора"); enabled.setChecked(animal.optBoolean("donor")); form.addView(enabled);
    CheckBox paused=new CheckBox(this); paused.setText("Временно приостановить участие"); paused.setChecked(animal.optBoolean("donorPaused")); form.addView(paused);
    form.addView(label("Карточка и контакты владельца будут доступны ветеринарам. Для появления в базе нужны город, район, контакт владельца и запись веса. Допуск к сдаче определяет врач.",14,MUTED,false));
    // The positive listener is installed in onShow so a tap does not auto-dismiss the dialog. The
    // button is disabled to block double submits and re-enabled on failure. On an expired session
    // the dialog closes instead.
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Участие в донорской базе").setView(form).setNegativeButton("Отмена",null).setPositiveButton("Сохранить",null).create(); dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);boolean on=enabled.isChecked(),hold=paused.isChecked();work(()->backend.setDonor(id,on,hold),result->{dialog.dismiss();if(animalId==id&&animal!=null){try{animal.put("donor",result.optBoolean("donor"));animal.put("donorPaused",result.optBoolean("donorPaused"));}catch(Exception ignored2){}}donors=null;JSONArray gaps=result.optJSONArray("gaps");if(gaps!=null&&gaps.length()>0){List<String> names=new ArrayList<>();for(int i=0;i<gaps.length();i++)names.add(gaps.optString(i));new AlertDialog.Builder(this).setTitle("Пометка сохранена").setMessage("Чтобы животное появилось в базе, добавьте: "+TextUtils.join("; ",names)+".").setPositiveButton("Понятно",null).show();}if(animalId==id)refreshAnimal();},e->{if(e instanceof BackendClient.SessionExpiredException)dialog.dismiss();else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);});})); dialog.show();}

    /**
     * Until donors has loaded, only navigation, refresh and any error are shown.
     */
    private void showDonors(){heading("Доноры","Поиск по виду, месту, весу и истории сдач."); content.addView(button("← Пациенты",false,()->{showingDonors=false;render();})); gap(content,8); content.addView(button("Обновить",false,this::refreshDonors)); gap(content,8); showError(); if(donors==null)return;
    content.addView(button("Фильтры доноров",false,this::showDonorFilters)); gap(content,8); EditText search=input("Вид, город или район",InputType.TYPE_CLASS_TEXT); search.setText(donorFilter.query); content.addView(search); gap(content,12); LinearLayout rows=column(); content.addView(rows); renderDonors(rows);
    // The listener is added after setText, so the initial text triggers no render. Each keystroke
    // rebuilds only the rows, leaving the search field in place.
    search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){donorFilter.query=s.toString();renderDonors(rows);}public void afterTextChanged(Editable e){}});}

    /**
     * A comma decimal is accepted, so "12,5" becomes 12.5. An unparseable weight stays NaN, and a
     * null lastBloodDays means no recorded donation.
     */
    private void renderDonors(LinearLayout rows){rows.removeAllViews();int shown=0;for(int i=0;i<donors.length();i++){JSONObject d=donors.optJSONObject(i);if(d==null)continue;Integer days=d.isNull("lastBloodDays")?null:d.optInt("lastBloodDays");double weight=Double.NaN;try{weight=Double.parseDouble(d.optString("weight").replace(',','.'));}catch(Exception ignored){}if(!donorFilter.matches(d.optString("species"),d.optString("taxon"),d.optString("city"),d.optString("district"),d.optString("sex"),d.optBoolean("paused"),weight,days))continue;shown++;LinearLayout card=card(rows);card.addView(label(d.optString("species"),21,FOREST,true));gap(card,7);card.addView(label(d.optString("city")+" · "+d.optString("district"),14,MUTED,false));card.addView(label("Вес: "+d.optString("weight")+" г",14,INK,false));card.addView(label(days==null?"Сдач крови пока нет":"Дней с последней сдачи: "+days,14,INK,false));card.addView(label(d.optBoolean("paused")?"Участие приостановлено":"Участие не приостановлено",13,MUTED,false));gap(card,10);card.addView(button("О доноре",true,()->showDonorSummary(d)));}if(shown==0)rows.addView(label("По этим фильтрам доноров нет.",14,MUTED,false));}

    private void showDonorSummary(JSONObject donor){StringBuilder text=new StringBuilder();appendLine(text,"Вид",donor.optString("species"));appendLine(text,"Группа",donor.optString("taxon"));appendLine(text,"Пол",donor.optString("sex"));appendLine(text,"Город",donor.optString("city"));appendLine(text,"Район",donor.optString("district"));appendLine(text,"Вес",donor.optString("weight").isEmpty()?"":donor.optString("weight")+" г");appendLine(text,"Вес записан",shortDate(donor.optString("weighedAt")));appendLine(text,"Последняя сдача",shortDate(donor.optString("lastBloodAt")));text.append(donor.optBoolean("paused")?"\nУчастие временно приостановлено.":"\nДонор доступен для обращения.");new AlertDialog.Builder(this).setTitle("Карточка донора").setMessage(text.toString()).setPositiveButton("Закрыть",null).show();}
    /**
     * Blank values add nothing, and a newline goes only between lines.
     */
    private void appendLine(StringBuilder text,String title,String value){if(value==null||value.trim().isEmpty())return;if(text.length()>0)text.append('\n');text.append(title).append(": ").append(value.trim());}
    /**
     * Keeps the first 10 characters, the date part of an ISO timestamp. Shorter or null input
     * gives "", which appendLine skips.
     */
    private String shortDate(String value){return value==null||value.length()<10?"":value.substring(0,10);}
    /**
     * Index 0 is the empty "any" choice, and the rest are sorted by Russian collation. The TreeSet
     * drops duplicates, and blank values are skipped.
     */
    private String[] donorValues(String field){Set<String> values=new TreeSet<>(Collator.getInstance(new Locale("ru")));for(int i=0;i<donors.length();i++){JSONObject row=donors.optJSONObject(i);if(row!=null&&!row.optString(field).isEmpty())values.add(row.optString(field));}List<String> all=new ArrayList<>();all.add("");all.addAll(values);return all.toArray(new String[0]);}
    private void showDonorFilters(){LinearLayout form=column();form.setPadding(dp(20),dp(8),dp(20),dp(8));String[] cities=donorValues("city"),districts=donorValues("district"),sexes=donorValues("sex");
    // values runs parallel to the availability labels: 0 is any, 1 is active, 2 is paused.
    Spinner taxon=filterPicker(form,"Группа",DirectoryFilter.TAXA,"Все группы",donorFilter.taxon);Spinner city=filterPicker(form,"Город",cities,"Все города",donorFilter.city);Spinner district=filterPicker(form,"Район",districts,"Все районы",donorFilter.district);Spinner sex=filterPicker(form,"Пол",sexes,"Любой пол",donorFilter.sex);Spinner availability=filterPicker(form,"Участие",new String[]{"","Не приостановлено","На паузе"},"Все","");String[] values={"","active","paused"};availability.setSelection("active".equals(donorFilter.availability)?1:"paused".equals(donorFilter.availability)?2:0);
    EditText min=formField(form,"Вес от, г",donorFilter.minWeight==null?"":donorFilter.minWeight.toString(),false),max=formField(form,"Вес до, г",donorFilter.maxWeight==null?"":donorFilter.maxWeight.toString(),false),days=formField(form,"Минимум дней после последней сдачи",donorFilter.minDays==null?"":donorFilter.minDays.toString(),false);min.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);max.setInputType(min.getInputType());days.setInputType(InputType.TYPE_CLASS_NUMBER);
    // Reset clears the filter and re-renders at once.
    form.addView(label("Фильтр дней исключает животных без записанной сдачи. Значения фильтров не определяют медицинский допуск.",12,MUTED,false));ScrollView scroll=new ScrollView(this);scroll.addView(form);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Фильтры доноров").setView(scroll).setNegativeButton("Отмена",null).setNeutralButton("Сбросить",(d,w)->{donorFilter.clear();render();}).setPositiveButton("Применить",null).create();
    // Every field is parsed and checked before anything is assigned, so a bad value shows the
    // toast, keeps the dialog open and leaves the filter untouched.
    dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{Double nextMin=min.getText().toString().trim().isEmpty()?null:Double.valueOf(min.getText().toString().replace(',','.'));Double nextMax=max.getText().toString().trim().isEmpty()?null:Double.valueOf(max.getText().toString().replace(',','.'));Integer nextDays=days.getText().toString().trim().isEmpty()?null:Integer.valueOf(days.getText().toString());if(nextMin!=null&&(!Double.isFinite(nextMin)||nextMin<0)||nextMax!=null&&(!Double.isFinite(nextMax)||nextMax<0)||nextMin!=null&&nextMax!=null&&nextMin>nextMax||nextDays!=null&&nextDays<0)throw new IllegalArgumentException();donorFilter.minWeight=nextMin;donorFilter.maxWeight=nextMax;donorFilter.minDays=nextDays;donorFilter.taxon=DirectoryFilter.TAXA[taxon.getSelectedItemPosition()];donorFilter.city=cities[city.getSelectedItemPosition()];donorFilter.district=districts[district.getSelectedItemPosition()];donorFilter.sex=sexes[sex.getSelectedItemPosition()];donorFilter.availability=values[availability.getSelectedItemPosition()];dialog.dismiss();render();}catch(Exception e){Toast.makeText(this,"Проверьте диапазон веса и число дней",Toast.LENGTH_LONG).show();}}));dialog.show();}

    /**
     * The panel entry appears only when the profile has isAdmin. Its result comes back under
     * request code 501.
     */
    private void showAdmin(){heading("Панель администратора","Управление сайтом и приложением."); showError(); if(!profile.optBoolean("isAdmin"))return; LinearLayout card=card(content); card.addView(label("Врачи и клиники, пользователи, заявки, отзывы, сообщения, новости и журнал действий.",15,INK,false)); gap(card,12); card.addView(button("Открыть панель",true,()->startActivityForResult(new Intent(this,AdminActivity.class),501))); gap(content,10); content.addView(button("Обновить права и данные",false,this::refreshHome));}

}
