/*
 * Builds care reminders from dated diary events and sums up weight trends. Times are epoch
 * milliseconds, with 0 meaning none. reminders takes the latest uv, visit and weight event and
 * compares each age with fixed limits. weightChange compares the newest weight with a baseline
 * about a month earlier. parseTime turns date strings into such times.
 */
package ru.fenrerix.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class AnimalInsights {
    static final long DAY=86_400_000L;
    private AnimalInsights(){}

    static final class Event{final String kind;final long at;Event(String kind,long at){this.kind=kind;this.at=at;}}
    static final class Notice{final String title;final String text;final boolean due;Notice(String title,String text,boolean due){this.title=title;this.text=text;this.due=due;}}
    static final class WeightPoint{final double grams;final long at;WeightPoint(double grams,long at){this.grams=grams;this.at=at;}}
    /**
     * A drop of exactly 10 percent already counts as significant.
     */
    static final class WeightChange{final double latest;final double percent;final int days;WeightChange(double latest,double percent,int days){this.latest=latest;this.percent=percent;this.days=days;}boolean significantLoss(){return percent<=-10;}}

    static List<Notice> reminders(List<Event> events,long acquiredAt,long now){
        // latest returns 0 for a kind with no events, so each check below first needs a value
        // above 0.
        long uv=latest(events,"uv"),visit=latest(events,"visit"),weight=latest(events,"weight");
        List<Notice> notices=new ArrayList<>();
        if(uv>0){
            // A month is taken as 30.4 days: 365 days gives floor(12.006)=12, due; 310 days gives
            // 10, soon.
            int months=(int)Math.floor((now-uv)/(DAY*30.4));
            if(months>=12)notices.add(new Notice("Пора менять УФ-лампу","Последняя замена записана "+months+" мес. назад. Срок проверьте в инструкции лампы.",true));
            else if(months>=10)notices.add(new Notice("Скоро менять УФ-лампу","С последней замены прошло "+months+" мес. Подготовьте новую лампу заранее.",false));
        }
        // Checked in order: over 365 days is overdue, over 335 is soon. With no visit at all, only
        // an animal owned over a year gets a notice.
        if(visit>0&&now-visit>365*DAY)
            notices.add(new Notice("Пора на плановый осмотр","С последнего приёма прошло больше года.",true));
        else if(visit>0&&now-visit>335*DAY)
            notices.add(new Notice("Скоро плановый осмотр","С последнего приёма почти год.",false));
        else if(visit==0&&acquiredAt>0&&now-acquiredAt>365*DAY)
            notices.add(new Notice("Осмотр у врача не записан","Животное у вас больше года, а приёмов в дневнике нет.",false));
        if(weight>0&&now-weight>42*DAY){
            // Whole days, truncated: 50.7 days shows as 50.
            long days=Math.max(1,(now-weight)/DAY);
            notices.add(new Notice("Давно не взвешивали","Последнее взвешивание "+days+" дн. назад.",false));
        }
        return notices;
    }

    static WeightChange weightChange(List<WeightPoint> source){
        if(source.size()<2)return null;
        List<WeightPoint> points=new ArrayList<>(source);
        points.sort(Comparator.comparingLong(point->point.at));
        WeightPoint first=points.get(0),last=points.get(points.size()-1);
        long cutoff=last.at-30*DAY;
        WeightPoint baseline=first;
        // Walks back from the second-newest point to the newest one at least 30 days before the
        // last, else uses the first. With points on days 0, 35 and 70, the cutoff is day 40, so
        // the baseline is day 35 and days is 35.
        for(int i=points.size()-2;i>=0;i--) if(points.get(i).at<=cutoff){baseline=points.get(i);break;}
        // A zero or negative baseline would break the percent division.
        if(baseline.grams<=0)return null;
        // 500 g to 440 g gives -12 percent.
        double percent=(last.grams-baseline.grams)/baseline.grams*100;
        // Rounded to whole days, at least 1 even when both points share a time.
        int days=Math.max(1,(int)Math.round((last.at-baseline.at)/(double)DAY));
        return new WeightChange(last.grams,percent,days);
    }

    /**
     * Epoch milliseconds of the date in the first ten characters (yyyy-MM-dd), or 0 when they
     * can't be read.
     */
    static long parseTime(String value){
        // The date is read as midnight in the default time zone; null or text under ten characters
        // falls to the catch.
        try{return new java.text.SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US).parse(value.substring(0,10)).getTime();}
        catch(Exception e){return 0;}
    }

    private static long latest(List<Event> events,String kind){
        long value=0;
        // Events at or before 0 never count.
        for(Event event:events) if(kind.equals(event.kind)&&event.at>value)value=event.at;
        return value;
    }
}
