package com.selberia.radioBlackMetal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app's services under Robolectric, which only records startService
 * and bindService: each started intent goes to one real instance per service class through
 * onStartCommand, a bind is answered with the real service's binder, and the main looper is idled.
 * MediaPlayer's shadow gets media info for any source.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    public ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** The running instance of a service class, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Answers a bindService of this intent with the binder of the real service. */
    public ServiceHost serveBind(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
        bound.add(component.getClassName());
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                service.onBind(intent));
        return this;
    }

    /** Delivers started intents and idles the loopers until the condition holds. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /**
     * Delivers every started intent and runs the main looper. IntentService workers run on their
     * own threads, as on Android: waiting for a busy one here would hold back the next intents,
     * such as a CANCEL for the download it is doing.
     */
    public void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records a bind as a start too; Android only binds.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
        for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0])) {
            stopIfStopped(controller.get());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Collects the app's local broadcasts of these actions until close. */
    public List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    /**
     * Destroys every running service, as Android does when the app's process ends, and stops
     * listening: LocalBroadcastManager outlives the test.
     */
    public void close() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    private void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName())
                                               .asSubclass(Service.class));
            lastStartIds.put(service.getClass().getName(), ++startId);
            service.onStartCommand(intent, 0, startId);
            shadowOf(Looper.getMainLooper()).idle();
            stopIfStopped(service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stopIfStopped(Service service) {
        String name = service.getClass().getName();
        if (shadowOf(service).isStoppedBySelf() && !bound.contains(name)
                && (!(service instanceof IntentService)
                    || shadowOf(service).getStopSelfId() <= 0
                    || shadowOf(service).getStopSelfId() == lastStartIds.get(name))) {
            services.remove(name).destroy();
        }
    }
}
