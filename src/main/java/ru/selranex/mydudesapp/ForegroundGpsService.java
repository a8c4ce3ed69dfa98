/*
 * Runs a foreground service that records location fixes and reports the latest one. onStartCommand
 * restores the saved point list and start time from the "MyDudesTrackerApp" preferences, then init
 * registers a myLocListener whose fixes arrive in onLocationChanged. Two self-reposting Runnables
 * on one Handler do the rest: one rebuilds the notification each second with elapsed time and
 * position, and the other posts the latest fix every 10 s when "SendPos" is true. Each fix is
 * appended to pointsStrList and the whole list is saved again. NowLoc and pointsStrList are the
 * state shared between the location callback and the repeating tasks.
 */
package ru.selranex.mydudesapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own locListenerInterface, so the listener created in init calls back into
 * onLocationChanged here.
 */
public class ForegroundGpsService extends Service implements locListenerInterface {
    private LocationManager locationManager;
    /**
     * Registered with the LocationManager in checkPremissions; it is unregistered in onDestroy and
     * also in init before a replacement is made.
     */
    private myLocListener myLocLis;

    static final String NOW_RECORD_FILENAME = "nowrecord.dude";

    /**
     * Holds every fix as "lat&lon&UTC-time|" records, and mirrors the preference "pointsList" so a
     * restarted service continues the same list.
     */
    private String pointsStrList = "";

    /**
     * Holds the latest fix and stays null until the first callback; the notification task shows
     * "Поиск gps..." and the send task skips posting while it is null.
     */
    private Location NowLoc = null;

    /**
     * Elapsed seconds since startTime, recomputed on every notification tick.
     */
    private int duration = 0;

    private static final int NOTIFY_ID = 101;

    /**
     * Both repeating tasks are posted here; it uses the looper of the thread that constructs the
     * service.
     */
    private Handler handler = new Handler();

    private Handler handler2 = new Handler();

    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Recording start time in epoch seconds, persisted as "startTime"; a new value is written only
     * when the stored one is 0.
     */
    private long startTime = 0;

    private static String CHANNEL_ID = "my_GPS_channel";

    /**
     * Size in chars of the buffer that getStrFromInternalStorage reads with.
     */
    static final int READ_BLOCK_SIZE = 100;

    public ForegroundGpsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // Stops location delivery before the repeating tasks are cancelled.
        locationManager.removeUpdates(myLocLis);
        // Runnables posted with postDelayed are messages with what == 0, so removeMessages(0) ends
        // the repeating tasks.
        handler.removeMessages(0);
        handler2.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        SharedPreferences sPref = getSharedPreferences("MyDudesTrackerApp",Context.MODE_PRIVATE);
        // Restores the list so fixes recorded before a restart are kept and extended.
        pointsStrList = sPref.getString("pointsList", "");

        startTime = sPref.getLong("startTime",0);
        // A stored 0 means no recording is running, so now becomes the start; commit() writes
        // synchronously before the timer task reads startTime.
        if(startTime == 0){
            startTime = System.currentTimeMillis()/1000;
            sPref.edit().putLong("startTime",startTime).commit();
        }

        // Registers the listener and schedules the tasks before the service enters the foreground.
        init();

        Intent openMainActivityIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; the PendingIntent is marked immutable.
        PendingIntent openMainActivtyPendingIntent = PendingIntent.getActivity(this,0,openMainActivityIntent,PendingIntent.FLAG_IMMUTABLE);
        //запуск foreground сервиса
        Notification notification =
                new NotificationCompat.Builder(this,CHANNEL_ID)
                        .setContentTitle("Начало записи")
                        .setContentText("Ждём обновления координат")
                        .setSmallIcon(R.drawable.notify_ico)
                        .setContentIntent(openMainActivtyPendingIntent)
                        .setSilent(true)
                        .setContentIntent(openMainActivtyPendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .build();
        // From API 33 on the location service type is passed explicitly; older versions use the
        // two-argument form.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTIFY_ID, notification);
        }
        else {
            startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Receives each fix forwarded by myLocListener and updates both NowLoc and the stored list.
     */
    public void onLocationChanged(Location location){

        this.NowLoc = location;

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        // Timestamps are UTC with a literal Z, e.g. "…T12:34:56Z", independent of the device's
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String currentDateandTime = sdf.format(new Date());

        // %.7f follows the default locale, so a decimal comma is replaced: 55.75 in a comma locale
        // gives "55,7500000" and becomes "55.7500000". The '&' and '|' separators split fields and
        // records.
        pointsStrList+= String.format("%.7f",lat).replaceAll(",",".") + "&" + String.format("%.7f",lon).replaceAll(",",".") + "&" + currentDateandTime +"|";

        SharedPreferences sPref = getSharedPreferences("MyDudesTrackerApp",Context.MODE_PRIVATE);
        // The whole list is rewritten synchronously on every fix.
        sPref.edit().putString("pointsList",pointsStrList).commit();
    }

    /**
     * Creates the channel, replaces any earlier listener and tasks, requests location updates if
     * permissions allow, and starts both repeating tasks.
     */
    private void init(){
        //создание канала для уведомления
        this.createChannel();

        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A start of the running service replaces its listener and repeating tasks, so each fix is
        // recorded once and sent once per 10 s.
        if (this.myLocLis != null) this.locationManager.removeUpdates(this.myLocLis);
        this.handler.removeMessages(0);
        this.myLocLis = new myLocListener();
        this.myLocLis.setMyLocLisInterface(this); //устанавливаем интерфейс обратного вызова координат
        // When permissions are missing only a toast is shown and no fixes arrive, but the timers
        // below still run with NowLoc null.
        this.checkPremissions();

        // Reposts itself every 1000 ms, so the notification's elapsed time advances once per
        // second.
        final Runnable NotifyHandleTask = new Runnable() {
            @Override
            public void run() {
                sendNotify();
                handler.postDelayed(this,1000);
            }
        };
        this.handler.postDelayed(NotifyHandleTask,1000);

        // One Volley queue per init call, shared by every send tick.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        final Runnable sendCoordHandleTask = new Runnable() {
            @Override
            public void run() {

                SharedPreferences sPref = getSharedPreferences("MyDudesTrackerApp",Context.MODE_PRIVATE);
                // "SendPos" is read on each tick, so a change takes effect within 10 s without
                // restarting the service.
                boolean sendPos = sPref.getBoolean("SendPos",false);

                if((NowLoc != null) && (sendPos == true)) {
                    // Form-encoded POST. The response body is ignored and errors are only printed,
                    // so a failed send is not retried until the next tick's fresh fix.
                    StringRequest postRequest = new StringRequest(Request.Method.POST, "https://tracker.example/app/api/online.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();

                            SharedPreferences sPref = getSharedPreferences("MyDudesTrackerApp", Context.MODE_PRIVATE);
                            String login = sPref.getString("appLogin", "");
                            String pass = sPref.getString("appPass", "");

                            params.put("l", login);//логин
                            params.put("p",pass);//пароль
                            // Coordinates are formatted with the default locale and any decimal
                            // comma replaced with '.', joined as "lat|lon" with 5 decimals.
                            params.put("c", String.format("%.5f",NowLoc.getLatitude()).replaceAll(",",".") + "|" + String.format("%.5f",NowLoc.getLongitude()).replaceAll(",","."));

                            return params;
                        }
                    };
                    queue.add(postRequest); //отправляем запрос на сервер
                }
                // Reschedules whether or not a request was sent.
                handler.postDelayed(this,10000);
            }
        };
        // The first send happens 10 s after init, not immediately.
        this.handler.postDelayed(sendCoordHandleTask,10000);
    }

    /**
     * Posts under NOTIFY_ID, the foreground notification's id, so each call replaces that
     * notification in place.
     */
    private void sendNotify(){
        long nowDate = System.currentTimeMillis()/1000;

        // Example: startTime 1000 and now 4725 give 3725, shown as "1:02:05".
        this.duration = (int)(nowDate - startTime);

        String title = "Запись идёт: " + secondToMinHour(duration);
        String text = "";

        if(this.NowLoc == null) {
            text = "Поиск gps...";
        }
        else{
            text ="Вы тут:\nlat: " + String.format("%.5f",this.NowLoc.getLatitude()) + " lon: " + String.format("%.5f",this.NowLoc.getLongitude());
        }

        Intent openMainActivityIntent = new Intent(this, MainActivity.class);
        PendingIntent  pendingIntent = PendingIntent.getActivity(this,0, openMainActivityIntent,PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notify_ico)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        notificationManagerCompat.notify(NOTIFY_ID, builder.build());
    }

    /**
     * Trace for 3725: s=5, integer division gives m=62, h=floor(62/60)=1, then m becomes 2, giving
     * "1:02:05". For 125: s=5, m=2, h=0, giving "02:05". Hours are unpadded and never wrap.
     */
    private String secondToMinHour(int seconds){
        double s = seconds%60;
        double m = Math.floor(seconds/60);
        double h = Math.floor(m/60);
        if (m >= 60) {
            m = m % 60;
        }
        return (h > 0?String.format("%.0f",h)+":":"") + addFirstZeroToNumb(m) + ":" + addFirstZeroToNumb(s);
    }

    /**
     * Pads single digits to two: 5 gives "05", while 12 stays "12".
     */
    private String addFirstZeroToNumb(double s){
        String str = String.format("%.0f",s);
        if(str.length() < 2) str = "0"+String.format("%.0f",s);
        return str;
    }

    /**
     * Low importance and a null sound keep the once-per-second updates silent; creating a channel
     * whose id already exists only updates its name and description.
     */
    private void createChannel() {
        CharSequence name = CHANNEL_ID;
        String description = "coords";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setSound(null,null);
        // Register the channel with the system
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * MODE_PRIVATE replaces the file's contents; any exception is printed and swallowed.
     */
    private void saveStrToInternalStorage(String filename, String data){
        try{
            FileOutputStream fOut = openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(data);
            osw.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the file in 100-char chunks; any exception, including a missing file, returns "" and
     * discards what was read so far.
     */
    private String getStrFromInternalStorage(String filename){
        String str="";
        try{
            FileInputStream fIn = openFileInput(filename);
            InputStreamReader isr = new InputStreamReader(fIn);
            char [] inputBuffer = new char[READ_BLOCK_SIZE];
            int charRead;
            while ((charRead = isr.read(inputBuffer))>0) {
                str += String.copyValueOf(inputBuffer,0,charRead);
            }
            isr.close();
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
        return str;
    }

    /**
     * The four API branches are mutually exclusive. Each one requests updates only when its
     * permission set is granted and shows a toast otherwise.
     */
    private void checkPremissions(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { //проверка на разрешение для api < 29
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Criteria pCriteria = new Criteria();
                pCriteria.setPowerRequirement(Criteria.POWER_HIGH);
                pCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                pCriteria.setSpeedRequired(true); // Chose if speed for first location fix may be required
                pCriteria.setAltitudeRequired(false); // Choose if you use altitude
                pCriteria.setBearingRequired(false); // Choose if you use bearing
                pCriteria.setCostAllowed(false);
                // 150 ms minimum interval and 1 m minimum distance; Criteria lets the system pick
                // a provider, and callbacks run on the calling thread's looper.
                locationManager.requestLocationUpdates(150L, 1.0f, pCriteria, this.myLocLis, Looper.myLooper());
            }
            else{
                Toast.makeText(this, "Разрешите использование GPS всё время (даже в фоновом режиме)", Toast.LENGTH_LONG).show();
            }
        }
        // API 29 additionally requires ACCESS_BACKGROUND_LOCATION before requesting updates.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) { //проверка на разрешение для api 29
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Criteria pCriteria = new Criteria();
                pCriteria.setPowerRequirement(Criteria.POWER_HIGH);
                pCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                pCriteria.setSpeedRequired(true); // Chose if speed for first location fix may be required
                pCriteria.setAltitudeRequired(false); // Choose if you use altitude
                pCriteria.setBearingRequired(false); // Choose if you use bearing
                pCriteria.setCostAllowed(false);
                locationManager.requestLocationUpdates(150L, 1.0f, pCriteria, this.myLocLis, Looper.myLooper());
            } else {
                Toast.makeText(this,"Разрешите использование GPS всё время (даже в фоновом режиме)", Toast.LENGTH_LONG).show();
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { //проверка на разрешение для api 30 - 32
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // When background location is missing on API 30–32, no updates are requested and
                // the toast asks for it.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // API 30 still uses Criteria, delivering on the main executor; API 31–32
                    // request GPS_PROVIDER directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Criteria pCriteria = new Criteria();
                        pCriteria.setPowerRequirement(Criteria.POWER_HIGH);
                        pCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                        pCriteria.setSpeedRequired(true); // Chose if speed for first location fix may be required
                        pCriteria.setAltitudeRequired(false); // Choose if you use altitude
                        pCriteria.setBearingRequired(false); // Choose if you use bearing
                        pCriteria.setCostAllowed(false);
                        locationManager.requestLocationUpdates(150L, 1.0f, pCriteria, this.getApplicationContext().getMainExecutor(),this.myLocLis);
                    } else {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 150L, 1.0f, this.myLocLis);
                    }
                } else {
                    Toast.makeText(this, "Разрешите использование GPS всё время (даже в фоновом режиме)", Toast.LENGTH_LONG).show();
                }
            }  else {
                Toast.makeText(this, "Разрешите использование GPS всё время (даже в фоновом режиме)", Toast.LENGTH_LONG).show();
            }
        }
        // API 33+ no longer checks storage permissions; its toasts distinguish missing background
        // location from missing location or notification permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //проверка на разрешение для api 33 и выше
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Разрешите использование GPS всё время (даже в фоновом режиме)", Toast.LENGTH_LONG).show();
                } else {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 150L, 1.0f, this.myLocLis);
                }
            } else {
                Toast.makeText(this, "Разрешите использование GPS и уведомлений", Toast.LENGTH_LONG).show();
            }
        }
    }
}
