// Stand-in for the maker's ReflectAssist (its library is not to be had).
package net.wicp.tams.common.apiext;

import java.lang.reflect.Method;

public class ReflectAssist {
    /** Calls obj's public no-argument method, again while it throws, up to retry times. */
    public static Object invokeMothedRetry(Object obj, String methodName, int retry) {
        for (int i = 1; ; i++) {
            try {
                Method method = obj.getClass().getMethod(methodName);
                method.setAccessible(true);
                return method.invoke(obj);
            } catch (Exception e) {
                if (i >= retry) {
                    throw new RuntimeException(methodName + " failed " + retry + " times", e);
                }
            }
        }
    }
}
