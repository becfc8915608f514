package com.mivorio.dev634306.app653003;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** What Android and this machine do around the app for the tests and the start runner. */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** One service of each class, as Android keeps them; held here since a binder keeps only a weak reference. */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private HttpServer server;

    /** Binds the screens' AudioService and AudioCacheService (the given services, else new ones); media plays a second. */
    Host(Service... given) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (Service s : given) services.put(s.getClass(), s);
        for (Intent bind : new Intent[]{new Intent("com.mivorio.dev634306.app653003.audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)}) {
            binds.add(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(type(bind)).onBind(bind));
        }
    }

    /** The app's service of that class: Android creates it when it is first bound or started. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    private Class<? extends Service> type(Intent intent) {
        return ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class);
    }

    /**
     * Hands the next intent the app started for a service whose name ends so to that service (an IntentService is made for
     * each), passing over the others (Robolectric lists binds too); null if none.
     */
    Intent run(String name) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.stream().noneMatch(i::filterEquals) && i.getComponent().getClassName().endsWith(name)) {
                if (IntentService.class.isAssignableFrom(type(i))) {
                    Robolectric.buildIntentService(type(i).asSubclass(IntentService.class), i).create().handleIntent();
                } else {
                    service(type(i)).onStartCommand(i, 0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return i;
            }
        }
        return null;
    }

    /** Hands every intent the app started to its service. */
    void runAll() {
        shadowOf(Looper.getMainLooper()).idle();
        while (run("") != null) ;
    }

    /** The server on localhost:18080, where the screens' remote entries point. */
    HttpServer server() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
            server.start();
        }
        return server;
    }

    /** Answers the path with what body gives then. */
    void serve(String path, Callable<String> body) throws IOException {
        server().createContext(path, exchange -> {
            byte[] bytes;
            try {
                bytes = body.call().getBytes("UTF-8");
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    void stop() {
        if (server != null) server.stop(0);
    }
}
