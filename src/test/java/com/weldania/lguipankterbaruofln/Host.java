package com.weldania.lguipankterbaruofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric leaves out, for the tests and the start command: it launches
 * the app from its launcher intent and runs the services that the app starts. A started service
 * lives on; an IntentService works its queue on its own thread and is destroyed once it is empty.
 */
final class Host
{
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final ComponentName BOUND = new ComponentName("com.weldania.lguipankterbaruofln", AudioCacheService.class.getName());
    private static int startId;
    private static ActivityController<? extends Activity> activity;

    private Host()
    {
    }

    /**
     * Each test has an app of its own: what the app keeps in static fields goes with the last one.
     */
    static void reset() throws Exception
    {
        services.clear();
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        PlaylistManager.setCurrentPlaylist(null);
        Field cacheMaps = AudioCacheService.class.getDeclaredField("sCacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
    }

    static AudioplayerActivity launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(BOUND,
                service(AudioCacheService.class).get().onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        runServices();
        return (AudioplayerActivity)activity.get();
    }

    /**
     * Closes the app, stops its services, ends its process and starts it again.
     */
    static AudioplayerActivity restart() throws Exception
    {
        activity.pause().stop().destroy();
        for(ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
            controller.destroy();
        services.clear();
        runServices();
        reset();
        return launch();
    }

    /**
     * Runs the services until the condition holds, for work that the app does on threads of its own.
     */
    static void runServicesUntil(BooleanSupplier condition) throws Exception
    {
        for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            runServices();
        }
    }

    /**
     * Runs the services started so far, and those that they start, until all is idle.
     */
    static void runServices() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        for(int round = 0; round < 1000; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric records the intent of a bindService as started too; the system doesn't.
            if(intent != null && intent.getAction() == null && intent.getComponent().equals(BOUND))
                continue;
            if(intent != null)
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .withIntent(intent).startCommand(0, ++startId);
            else if(!finishIntentServices())
                return;
        }
        throw new AssertionError("the services keep starting each other");
    }

    static <T extends Service> ServiceController<T> service(Class<T> type) throws Exception
    {
        @SuppressWarnings("unchecked")
        ServiceController<T> controller = (ServiceController<T>)services.get(type);
        if(controller == null)
        {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            // Its queue runs when the intents started so far are all in it.
            if(controller.get() instanceof IntentService)
                shadowOf(workerOf(controller.get())).pause();
        }
        return controller;
    }

    private static Looper workerOf(Service service) throws Exception
    {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper)looper.get(service);
    }

    private static boolean finishIntentServices() throws Exception
    {
        boolean any = false;
        for(ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
        {
            if(controller.get() instanceof IntentService)
            {
                shadowOf(workerOf(controller.get())).idle();
                controller.destroy();
                services.remove(controller.get().getClass());
                any = true;
            }
        }
        return any;
    }

    /**
     * The titles that the track grid shows.
     */
    static List<String> shownTitles(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for(int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView)grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        return titles;
    }
}
