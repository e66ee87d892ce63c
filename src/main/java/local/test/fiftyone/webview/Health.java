/*
 * Keeps per-day usage counters in one JSON record that is saved to shared preferences and uploaded
 * in the background. Until init succeeds, add, persist and flush do nothing. roll swaps in a fresh
 * record when the GMT+8 day or the app version changes. persist saves the record under an
 * increasing seq, and flush sends a copy through AppPolicy unless that id and seq were already
 * acknowledged. Shared static state is touched only under the class lock.
 */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

final class Health {
    private static final long MAX_MS=240000*60*60L;
    private static SharedPreferences store;
    private static PackageInfo info;
    private static JSONObject data;
    private static long last,dayNumber;
    private static boolean sending;

    static synchronized void init(Context context){
        // Repeat calls return here; a failure before store is set keeps the class inactive.
        if(store!=null)return;
        try{
            info=context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            store=context.getSharedPreferences("health12",
                Context.MODE_PRIVATE);
            data=new JSONObject(store.getString("counts","{}"));
            // The crash hook is chained only over an existing default handler; the finally passes
            // the error on even if counting fails.
            final Thread.UncaughtExceptionHandler first=
                Thread.getDefaultUncaughtExceptionHandler();
            if(first!=null){
                Thread.setDefaultUncaughtExceptionHandler((thread,error)->{
                    try{
                        add("crash",1);
                        persist(true);
                    }finally{
                        first.uncaughtException(thread,error);
                    }
                });
            }
        }catch(Exception ignored){}
    }

    private static void roll()throws Exception{
        final long now=System.currentTimeMillis();
        // This is a day index in GMT+8: eight hours (28800000 ms) are added before dividing by a
        // day's 86400000 ms.
        final long current=(now+28800000L)/86400000L;
        if(dayNumber==current)return;
        final SimpleDateFormat format=new SimpleDateFormat("yyyyMMdd",
            Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        final String today=format.format(new Date(now));
        // A new day or version starts a fresh record with a new random id and no counters. Right
        // after init, dayNumber is 0, so a saved record of the same day and version survives.
        if(!today.equals(data.optString("day")) ||
                !info.versionName.equals(data.optString("version"))){
            String model=(""+Build.MODEL).replaceAll("[^a-zA-Z0-9 ._+-]",
                "_");
            data=new JSONObject()
                .put("day",today)
                .put("id",UUID.randomUUID().toString().replace("-",""))
                .put("version",info.versionName)
                .put("sdk",Build.VERSION.SDK_INT)
                .put("model",model.isEmpty()?"other":
                    model.substring(0,Math.min(42,model.length())));
            // This marks the record when the app was updated after install and that update fell on
            // the current GMT+8 day.
            if(info.lastUpdateTime>info.firstInstallTime &&
                    (info.lastUpdateTime+28800000L)/86400000L==current){
                data.put("upgrade",1);
            }
        }
        dayNumber=current;
    }

    static synchronized void add(String key,long amount){
        if(store==null || amount<=0)return;
        try{
            roll();
            data.put(key,Math.min(MAX_MS,data.optLong(key)+amount));
        }catch(Exception ignored){}
    }

    static byte[] fetch(String url,int timeout)throws Exception{
        final long started=SystemClock.elapsedRealtime();
        try{
            final byte[] body=CosRoutes.https(url,timeout);
            add("netOk",1);
            return body;
        }catch(Exception failure){
            add("netFail",1);
            throw failure;
        }finally{
            add("netMs",SystemClock.elapsedRealtime()-started);
        }
    }

    static synchronized void persist(boolean important){
        if(store==null)return;
        try{
            roll();
            // Each save raises seq, which is how flush tells that unsent changes exist.
            data.put("seq",data.optLong("seq")+1);
            final JSONObject snapshot=new JSONObject(data.toString());
            SharedPreferences.Editor editor=store.edit().putString("counts",
                snapshot.toString());
            // This is the crash hook's path: a blocking commit and no upload.
            if(important){
                editor.commit();
                return;
            }
            editor.apply();
            final long now=SystemClock.elapsedRealtime();
            // Uploads happen at most once per 15 s of elapsed time; the first non-important save,
            // with last still 0, always reaches flush.
            if(last!=0 && now-last<15000)return;
            last=now;
            flush();
        }catch(Exception ignored){}
    }

    static synchronized void flush(){
        if(store==null || sending || data==null)return;
        try{
            final long day=(System.currentTimeMillis()+28800000L)/86400000L;
            if(dayNumber!=day)roll();
            final long seq=data.optLong("seq");
            final String id=data.optString("id");
            // Records that were never saved or were already acknowledged are skipped: with ackId
            // equal to id and ackSeq 5, seq 5 returns here while seq 6 is sent.
            if(seq<=0 || id.equals(store.getString("ackId","")) &&
                    store.getLong("ackSeq",0)>=seq){
                return;
            }
            // The worker sends its own copy while data keeps changing.
            final JSONObject copy=new JSONObject(data.toString());
            sending=true;
            AppPolicy.io.execute(()->{
                final boolean ok;
                try{
                    ok=AppPolicy.request(copy);
                }catch(Throwable failure){
                    synchronized(Health.class){sending=false;}
                    throw failure;
                }
                synchronized(Health.class){
                    if(ok){
                        store.edit()
                            .putString("ackId",id)
                            .putLong("ackSeq",seq)
                            .apply();
                    }
                    sending=false;
                    // Changes saved while the request ran are sent right away in a new round.
                    if(ok && data.optLong("seq")>seq)flush();
                }
            });
        }catch(Exception ignored){
            // Clearing the flag when scheduling fails keeps later flushes from being blocked.
            sending=false;
        }
    }
}
