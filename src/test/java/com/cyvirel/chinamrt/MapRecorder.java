package com.cyvirel.chinamrt;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for Google Play services' map renderer: the delegates behind a real GoogleMap and
 * CameraUpdateFactory, set up the way MapsInitializer does. Each call is written down as its name
 * and arguments, a camera update as the factory call that made it.
 */
final class MapRecorder implements InvocationHandler {
    final List<String> calls = new ArrayList<>();
    final List<Object> arguments = new ArrayList<>();

    GoogleMap newMap() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class));
        return new GoogleMap(proxy(IGoogleMapDelegate.class));
    }

    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        StringBuilder call = new StringBuilder(method.getName());
        for (Object arg : (args == null) ? new Object[0] : args) {
            arguments.add(arg);
            call.append(' ').append(arg instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) arg) : arg);
        }
        calls.add(call.toString());
        if (method.getReturnType() == IObjectWrapper.class)
            return ObjectWrapper.wrap(call.toString());
        return method.getReturnType().isInterface() ? proxy(method.getReturnType()) : null;
    }
}
