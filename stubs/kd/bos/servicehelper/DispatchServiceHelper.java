// Stand-in for the host platform's DispatchServiceHelper: calls kd.scm.<app>.service.<Service without "I">Imp in-process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        // cloudId is ignored and the service is found by class name and called in-process, whereas
        // the platform dispatches to the app's registered service.
        String cls = "kd.scm." + appId + ".service." + (serviceName.startsWith("I") ? serviceName.substring(1)
            : serviceName) + "Imp";
        try {
            Object service = Class.forName(cls).getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new KDException("no method " + methodName + " on " + cls);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot call " + cls + "." + methodName + ": " + e);
        }
    }
}
